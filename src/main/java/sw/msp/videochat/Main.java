/*
 * Empty public class in the videochat package, with no fields or methods.
 */
package sw.msp.videochat;

public class Main
{
}
