// Stand-in for the host application's view of the signed-in user's security context.
package com.torneno.security.auth;

import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.concurrent.Callable;

public interface SpringSecurityContext {

  boolean isSecurityContextPopulated();

  String getCurrentUserUuid();

  String getCurrentUsername();

  <T> T runAsAdmin(Callable<T> c);

  void runAsAdmin(Runnable r);

  <T> T runAsAdminWithAppianException(Callable<T> c) throws AppianException;

  <T> T runAs(String username, Callable<T> c);
}
