// Stand-in for the host application's server data: the version and the host and port come from
// the system properties "server.version" and "server.hostAndPort"; either may be unset (null).
package com.torneno.suite;

public class ServerDataConfiguration {

  public String getAppianVersion() {
    return System.getProperty("server.version");
  }

  public String getHostAndPort() {
    return System.getProperty("server.hostAndPort");
  }
}
