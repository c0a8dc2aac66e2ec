// Stands in for the Lorvevel SDK's relay destination (com.lorvevel.libbase, served by no registry): the address the agent
// bud forwards a relayed command to, as its available-destination query reports it.
package com.lorvevel.libbase.relay;

public class Dst {
    public byte Type;
    public byte Id;
}
