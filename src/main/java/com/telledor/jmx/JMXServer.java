package com.telledor.jmx;

/**
 * The JMX server of the program: one instance of the class that the system property jmx.impl.class names.
 */
public abstract class JMXServer {
  private static JMXServer instance;

  public static synchronized JMXServer getInstance() {
    if (instance == null) {
      String className = System.getProperty("jmx.impl.class");
      try {
        instance = (JMXServer) Class.forName(className).getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new RuntimeException("Can not create JMX server " + className + ": " + e, e);
      }
    }
    return instance;
  }
}
