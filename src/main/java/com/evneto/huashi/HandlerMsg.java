/*
 * Message codes posted to IDCard's handler: success 1, error -1.
 */
package com.evneto.huashi;

public class HandlerMsg {
     static int READ_SUCCESS 	                    =  1;
     static int READ_ERROR 	                        = -1;
}
