/*
 * Holds a received datagram's sender address and port, the receiving socket's local address and
 * port, and a free-text description; the no-argument constructor leaves these unset.
 */
package com.garvenor.android.vlcrstreamer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

    public class Packet {
        public Packet(DatagramPacket packet, DatagramSocket socket) {
            src = packet.getAddress();
            srcPort = packet.getPort();
            dst = socket.getLocalAddress();
            dstPort = socket.getLocalPort();
        }
        public Packet() {

        }
        public InetAddress src;
        public int srcPort;
        public InetAddress dst;
        public int dstPort;
        public String description;
    }
