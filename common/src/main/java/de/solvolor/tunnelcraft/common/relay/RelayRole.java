/*
 * Role used in registration; each opcode equals the type string that RelayPayloads.registration
 * writes for that role.
 */
package de.solvolor.tunnelcraft.common.relay;

public enum RelayRole {
    CLIENT("register_client"),
    SERVER("register_server");

    private final String opcode;

    RelayRole(String opcode) {
        this.opcode = opcode;
    }

    public String opcode() {
        return opcode;
    }
}
