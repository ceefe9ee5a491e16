/*
 * Names the packet codes 1 through 11 of the PPP Link Control Protocol, from Configure-Request to
 * Discard-Request; the class holds only these constants, with no parsing or state.
 */
package com.misavo.bellator.engine;

final class LCP {
	static final byte LCP_ConfigureRequest = 0x01;
	static final byte LCP_ConfigureAck = 0x02;
	static final byte LCP_ConfigureNak = 0x03;
	static final byte LCP_ConfigureReject = 0x04;
	static final byte LCP_TerminateRequest = 0x05;
	static final byte LCP_TerminateAck = 0x06;
	static final byte LCP_CodeReject = 0x07;
	static final byte LCP_ProtocolReject = 0x08;
	static final byte LCP_EchoRequest = 0x09;
	static final byte LCP_EchoReply = 0x0A;
	static final byte LCP_DiscardRequest = 0x0B;

}
