package com.telledor.jmx.mx4j;

import java.io.FileReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import mx4j.tools.config.ConfigurationLoader;

import com.telledor.jmx.JMXServer;

/**
 * Loads the MBeans of the file that the system property mx4j.config.xml names
 * into the platform MBeanServer, through MX4J's ConfigurationLoader.
 */
public class JMXServerImpl extends JMXServer {
  public JMXServerImpl() throws Exception {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ConfigurationLoader loader = new ConfigurationLoader();
    server.registerMBean(loader, new ObjectName("mx4j:type=ConfigurationLoader"));
    Reader reader = new FileReader(System.getProperty("mx4j.config.xml"));
    try {
      loader.startup(reader);
    } finally {
      reader.close();
    }
  }
}
