/*
 * A single global debug switch, off until some code sets it.
 */
package com.fenlavan.tiniconvertor;

public class DebugState
{
   public static boolean debugOn = false;
}
