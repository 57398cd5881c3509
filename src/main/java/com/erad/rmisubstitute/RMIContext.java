/*
 * Serializable tag naming a caller by device id and label; it travels with each remote call and
 * prints as label@deviceId in logs.
 */
package com.erad.rmisubstitute;

import java.io.Serializable;

public class RMIContext implements Serializable
{
    private final String m_deviceId;
    private final String m_label;

    public RMIContext(String deviceId, String label)
    {
        m_deviceId = deviceId;
        m_label = label;
    }

    public String getDeviceId()
    {
        return m_deviceId;
    }

    public String toString()
    {
        return m_label + "@" + m_deviceId;
    }
}
