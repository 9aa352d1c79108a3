package com.bradetec.esbx.servicetype.wmq;

/**
 * Holds the version, build and naming constants of the service type; all members are static, so
 * the class is never instantiated for use.
 */
public final class Version
{
   /** The major version of the product.  */
   static final int MAJOR_VERSION     = 10;

   /** The minor version of the product.  */
   static final int MINOR_VERSION     = 0;

   /** The point version of the product. */
   static final int POINT_VERSION     = 8;
   
   /** The build number. */
   static final int BUILD_NUMBER     = 123;
   
   /** The revision identifier */
   static final String  REVISION_NUMBER  = "00000000-0000-0000-0000-000000000000";
   
   /** The service name */
   static final String  SERVICE_NAME     = "WMQ Services";
   
   /** The copyright information */
   static String COPYRIGHT_INFO = "Copyright (c) 2007-2015 Northwind Labs";

   /**
    * Prints one KEY=value line per version field to standard output, so a build script can read
    * the numbers without loading the service.
    */
   public static void main( String[] args )
   {
      System.out.println( "MAJOR_VERSION=" + MAJOR_VERSION );
      System.out.println( "MINOR_VERSION=" + MINOR_VERSION );
      System.out.println( "POINT_VERSION=" + POINT_VERSION );
      System.out.println( "BUILD_NUMBER=" + BUILD_NUMBER );
      System.out.println( "REVISION=" + REVISION_NUMBER );
   }

   public static String getServiceName()
   {
      return SERVICE_NAME;
   }

   public static int getMajorVersion()
   {
      return MAJOR_VERSION;
   }

   public static int getMinorVersion()
   {
      return MINOR_VERSION;
   }

   public static int getPointVersion()
   {
      return POINT_VERSION;
   }
   
   public static int getBuildNumber()
   {
	   return BUILD_NUMBER;
   }
   
   public static String getRevisionNumber()
   {
	   return REVISION_NUMBER;
   }
   
   public static String getCopyrightInfo()
   {
       return COPYRIGHT_INFO;
   }
   
}
