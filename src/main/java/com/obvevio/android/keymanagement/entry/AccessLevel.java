package com.obvevio.android.keymanagement.entry;

/**
 * Bit flags: 0x2 read, 0x4 write, 0x8 share, 0x10 admin; bit 0x1 has no accessor of its own.
 */
public class AccessLevel {
    private int flags;

    public AccessLevel(int val) {
        flags = val;
    }

    public boolean hasReadBit() {
        return (flags & 0x00000002) > 0;
    }

    public boolean hasWriteBit() {
        return (flags & 0x00000004) > 0;
    }

    public boolean hasShareBit() {
        return (flags & 0x00000008) > 0;
    }

    public boolean hasAdminBit() {
        return (flags & 0x00000010) > 0;
    }

    /**
     * The isLevel checks compare the whole value, so any extra bit (e.g. admin 0x10 added to 0xF
     * gives 0x1F) makes all of them false.
     */
    public boolean isLevelOne() {
        // can only use
        return flags == 0x00000001;
    }

    public boolean isLevelThree() {
        // can use and see, read
        return flags == 0x00000003;
    }

    public boolean isLevelSeven() {
        // can read, edit, use
        return flags == 0x00000007;
    }

    public boolean isLevelFifteen() {
        // can read, edit, use, share
        return flags == 0x0000000F;
    }

}
