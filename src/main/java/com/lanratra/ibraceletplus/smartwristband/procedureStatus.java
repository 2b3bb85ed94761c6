/*
 * Lists procedure stages, each paired with a fixed integer code returned by status(); Normal is -1
 * and the others count up from 0 in declaration order.
 */
package com.lanratra.ibraceletplus.smartwristband;

enum procedureStatus
{
    Normal(-1),
    FirstOTALoopCheck(0),
    CusVerChk(1),
    ProVerChk(2),
    FirmVerChk(3),
    OTALoop(4),
    HighSpdStructure(5),
    NotificationDisable(6),
    PrepareStart(7),
    DataTransferring(8),
    ProcedureFin(9),
    ProcedureEnd(10),
    ServiceDiscovering(11),
    ServiceFound(12);

    private int numVal;

    procedureStatus(int numVal)
    {
        this.numVal = numVal;
    }

    public int status() { return numVal; }
}
