/*
 * Static helpers for building JMS messages from ESB message parts. getContentType decides between
 * the text and bytes message kinds by combining the configured Message_Type code with the kind
 * inferred from the part's MIME type. getTextMessage and getByteMessage fill a message the caller
 * has already created, casting it to the expected kind, so that message must match the kind
 * chosen. checkForSpecialCharacter screens a header key, replacing some characters and rejecting
 * keys that hold others.
 */
package com.bradetec.esbx.servicetype.wmq.common;

import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQPart;
import com.bradetec.xq.XQServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class Utils 
{

	public static String getContentType(final XQPart xqPart, final String msgTypeFromParam)throws XQMessageException
	{
		// Starts as text, which is also the result when the parameter holds a code other than "0",
		// "1" or "2".
		String msgTypeToreturn = WMQConstants.JMS_TEXT_MSG_TYPE;
		final String msgTypeFromPart = getContentTypeFromPart( xqPart );		
		if ( msgTypeFromParam != null)
			{
				if ( msgTypeFromParam.equals( WMQConstants.S_PARAM_VALUE_JMS_MSG_TYPE_BYTE ) )
					msgTypeToreturn = WMQConstants.JMS_BYTE_MSG_TYPE;				
				else if ( msgTypeFromParam.equals( WMQConstants.S_PARAM_VALUE_JMS_MSG_TYPE_TEXT ) )
					msgTypeToreturn = WMQConstants.JMS_TEXT_MSG_TYPE;
				else if ( msgTypeFromParam.equals( WMQConstants.S_PARAM_VALUE_JMS_MSG_TYPE_AUTO ) )
					msgTypeToreturn = msgTypeFromPart;
			}
		else
			 msgTypeToreturn = msgTypeFromPart;

		//If message type provided in parameter is not matching with the content type of the part an exception is built (but not thrown)
		if ( msgTypeToreturn != null && msgTypeFromPart != null && ! msgTypeToreturn.equalsIgnoreCase( msgTypeFromPart ) )
			new XQMessageException( WMQConstants.PARAM_MESSAGE_TYPE + " provided by user is not matching to the content type of part" );
		
		return msgTypeToreturn;
	}
	
	/**
	 * @param _xqPart
	 * @return String
	 */
	private static String getContentTypeFromPart(XQPart _xqPart)
	{
		// Stays null for a null part and for any content type other than text/... or exactly
		// application/octet-stream; for example, application/xml gives null.
		String msgTypeToreturn = null;
        if ( _xqPart == null )
        	new XQServiceException("XQPart that is to be converted is null" );
        else
		{        	
        	final String contentType = _xqPart.getContentType();
        	// startsWith is case-sensitive, so "Text/plain" is not recognised as text.
        	if ( contentType.startsWith( "text/" ) )
        		msgTypeToreturn = WMQConstants.JMS_TEXT_MSG_TYPE;

        	if ( contentType.equals( "application/octet-stream" ) )
        		msgTypeToreturn = WMQConstants.JMS_BYTE_MSG_TYPE;
	
		}
        
        return msgTypeToreturn;      
	}

	/**
	 * Returns key unchanged when both arrays are null or empty. Returns null as soon as key
	 * contains any drop-list character. Otherwise returns key with every replace-list character
	 * swapped for _replaceWith. Both arrays must be sorted ascending because Arrays.binarySearch
	 * is used. Example: key "a.b-c", replace {'-','.'}, drop {'#'}, replaceWith '_' gives "a_b_c".
	 */
	public static String checkForSpecialCharacter(final String key,final char[] _unsupportedCharacters2replace, final char[] _unsupportedCharacters2drop, final char _replaceWith)
	{
	
		String key2return = key;
		char charToCheck;
		int count = 0;
		if ( ( _unsupportedCharacters2drop == null || _unsupportedCharacters2drop.length == 0 ) && ( _unsupportedCharacters2replace == null || _unsupportedCharacters2replace.length == 0) )
			return key;
		
		while( count < key.length() ) 
		{
			charToCheck = key.charAt( count++ );			
			// Characters are taken from the original key, not the modified copy. A character
			// present in both arrays is replaced rather than dropped because this test runs first.
			// Each replace call swaps all occurrences at once, so repeated characters are simply
			// replaced again.
			if ( _unsupportedCharacters2replace != null && Arrays.binarySearch( _unsupportedCharacters2replace, charToCheck ) >= 0)
			{
				key2return = key2return.replace( charToCheck, _replaceWith );
			}
			else if ( _unsupportedCharacters2drop != null && Arrays.binarySearch( _unsupportedCharacters2drop, charToCheck ) >= 0 )
			{
				return null;
			}				
		}

		return key2return;
	}	
	/**
	 * @param _msgToreturn
	 * @param _content
	 */
	public static TextMessage getTextMessage(Message _msgToreturn, Object _content) throws XQMessageException
	{
		// Content is converted with toString, so any non-null object is accepted. A message that
		// is not a TextMessage fails with ClassCastException, not XQMessageException.
		try 
		{
			((TextMessage)_msgToreturn).setText( _content.toString() );
		}
		catch (JMSException e) 
		{
			throw new XQMessageException("Problem in setting content in text message", e);
		}
		return ((TextMessage)_msgToreturn);
	}
	
	/**
	 * @param _msgToreturn
	 * @param _content
	 */
	public static BytesMessage getByteMessage(Message _msgToreturn, Object _content) throws XQMessageException
	{
		byte[] byteArray = null;		
		// A byte[] is written as is. Any other content is Java-serialized, so it must be
		// Serializable; otherwise writeObject throws NotSerializableException, an IOException that
		// is reported as XQMessageException.
		if ( _content instanceof byte[] )
			byteArray = (byte[])_content;
		else
		{
			final ByteArrayOutputStream byteos = new ByteArrayOutputStream();
			ObjectOutputStream oos = null;
			try 
			{					
				oos = new ObjectOutputStream(byteos);
				oos.writeObject( _content );
				// Flushed before toByteArray so that all buffered serialized data has reached the
				// byte stream.
				oos.flush();
				byteArray = byteos.toByteArray();
			}
			catch (IOException e) 
			{
				throw new XQMessageException("IO Exception in setting content in byte message", e);
			}
			finally {
				if ( oos != null )
				{
					try {
						oos.close();
					}
					catch (IOException e) 
					{
						new XQMessageException("IO Exception when closing ObjectOutputStream", e);
					}
				}
			}
		}
		
		// Set content in the message
		try {
			((BytesMessage)_msgToreturn).writeBytes( byteArray );
		
		}
		catch (JMSException e) 
		{
			throw new XQMessageException("Problem in setting content in byte message", e);
		}
		return ((BytesMessage)_msgToreturn);
	}
	
}
