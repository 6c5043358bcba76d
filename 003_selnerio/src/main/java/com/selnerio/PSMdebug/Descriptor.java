/*
 * Builds a fixed-size int message, hands it to JFunc.sendDescriptor and returns its result. Slots
 * 0 and 1 both hold the count of used slots (4 to 7), and slot 2 holds the full length, 9500. Slot
 * 3 holds the message number, the next slots hold the optional procId, stmId and counter, and the
 * rest stay 0.
 */
package com.selnerio.PSMdebug;

public class Descriptor {
    final static int DESCRIPTOR_LENGTH = 9500;
    static int[] descriptor;
    static int send(int sysmsg_num) {
        // Each call replaces the static descriptor, so it holds the last message sent; for
        // example, send(12, 7) leaves [5, 5, 9500, 12, 7, 0, ...].
        descriptor = new int[DESCRIPTOR_LENGTH];
        descriptor[0] = 4;
        descriptor[1] = 4;
        descriptor[2] = DESCRIPTOR_LENGTH;
        descriptor[3]=sysmsg_num;
        return JFunc.sendDescriptor(descriptor);
    }
    static int send(int sysmsg_num, int procId) {
        descriptor = new int[DESCRIPTOR_LENGTH];
        descriptor[0] = 5;
        descriptor[1] = 5;
        descriptor[2] = DESCRIPTOR_LENGTH;
        descriptor[3]=sysmsg_num;
        descriptor[4]=procId;
        return JFunc.sendDescriptor(descriptor);
    }
    static int send(int sysmsg_num, int procId, int stmId) {
        descriptor = new int[DESCRIPTOR_LENGTH];
        descriptor[0] = 6;
        descriptor[1] = 6;
        descriptor[2] = DESCRIPTOR_LENGTH;
        descriptor[3]=sysmsg_num;
        descriptor[4]=procId;
        descriptor[5]=stmId;
        return JFunc.sendDescriptor(descriptor);
    }
    static int send(int sysmsg_num, int procId, int stmId, int counter) {
        descriptor = new int[DESCRIPTOR_LENGTH];
        descriptor[0] = 7;
        descriptor[1] = 7;
        descriptor[2] = DESCRIPTOR_LENGTH;
        descriptor[3]=sysmsg_num;
        descriptor[4]=procId;
        descriptor[5]=stmId;
        descriptor[6]=counter;
        return JFunc.sendDescriptor(descriptor);
    }
}
