package com.telledor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the text resources kept in the folder resources/ beside a class.
 * An overridable reader takes a file of the same name in the folder of the
 * system property ngs.root first, so that a template can be changed without a rebuild.
 */
public class ResourceReader {
  private final Class clazz;
  private final boolean overridable;

  private ResourceReader(Class clazz, boolean overridable) {
    this.clazz = clazz;
    this.overridable = overridable;
  }

  public static ResourceReader getClassResourceReader(Class clazz) {
    return getClassResourceReader(clazz, false);
  }

  public static ResourceReader getClassResourceReader(Class clazz, boolean overridable) {
    return new ResourceReader(clazz, overridable);
  }

  public String getProperty(String name) throws IOException {
    InputStream is = null;
    if (overridable) {
      // an empty file is no template: the start creates the file before it reads the template to fill it
      File file = new File(System.getProperty("ngs.root"), name);
      if (file.length() > 0) {
        is = new FileInputStream(file);
      }
    }
    if (is == null) {
      is = clazz.getResourceAsStream("resources/" + name);
      if (is == null) {
        throw new IOException("Resource not found: resources/" + name);
      }
    }
    try {
      return new String(is.readAllBytes());
    } finally {
      is.close();
    }
  }
}
