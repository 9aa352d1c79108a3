/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * A service's parameters, read from a properties file. A reference is a parameter that names
 * another file, found beside the parameters file unless its path is absolute.
 */
public class SFCParameters
{
    private final Properties parameters_ = new Properties();
    private final File folder_;

    public SFCParameters(File file) throws IOException
    {
        InputStream in = new FileInputStream(file);
        try {
            parameters_.load(in);
        } finally {
            in.close();
        }
        folder_ = file.getAbsoluteFile().getParentFile();
    }

    public String getParameter(String name)
    {
        return parameters_.getProperty(name);
    }

    public String getReference(String name)
    {
        return parameters_.getProperty(name);
    }

    public InputStream readReference(String name) throws IOException
    {
        String reference = getReference(name);
        if (reference == null) {
            throw new FileNotFoundException("No reference " + name);
        }
        File file = new File(reference);
        if (!file.isAbsolute()) {
            file = new File(folder_, reference);
        }
        return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
    }
}
