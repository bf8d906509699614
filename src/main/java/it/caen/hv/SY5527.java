/*
 * Subclass of SY4527 that also creates its own separate SY4527 instance.
 */
package it.caen.hv;

public class SY5527 extends SY4527
{
	SY4527 system =new SY4527();
}
