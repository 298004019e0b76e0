// Stand-in for the host application's checked exception.
package com.torneno.suiteapi.common.exceptions;

public class AppianException extends Exception {
}
