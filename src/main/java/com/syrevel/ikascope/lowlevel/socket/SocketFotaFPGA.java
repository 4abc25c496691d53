/*
 * Adds nothing to SuperTcpClient; every behaviour is inherited unchanged.
 */
package com.syrevel.ikascope.lowlevel.socket;

import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;

public class SocketFotaFPGA extends SuperTcpClient {

}
