/*
 * Decodes an antenna count and a selection bitmask. The low seven bits of byte 1 select antennas 0
 * to 6. When its top bit is set, the low seven bits of byte 2 select antennas 8 to 14, so {4,
 * 0x85, 0x01} gives mask 0x105: antennas 0, 2 and 8.
 */
package de.renrator.utils;

public class AntennaInformation
{
    private final int antennaCount;
    private int selectedAntennaMask;

    public int getNumberOfAntennas()
    {
        return antennaCount;
    }
    public int getSelectedAntennaMask()
    {
        return selectedAntennaMask;
    }
    public boolean getIsAntennaSelected(int antenna)
    {
        return ((selectedAntennaMask & (1 << antenna)) != 0);
    }

    public AntennaInformation(byte[] antennaSelectionBytes)
    {
        if (antennaSelectionBytes.length < 2 || ((antennaSelectionBytes[1] & 0x80) != 0 && antennaSelectionBytes.length < 3))
        {
            throw new IllegalArgumentException();
        }
        antennaCount = antennaSelectionBytes[0];
        selectedAntennaMask = (int)antennaSelectionBytes[1] & 0x7F;
        if ((antennaSelectionBytes[1] & 0x80) != 0)
        {
            selectedAntennaMask += (antennaSelectionBytes[2] & 0x7F)<<8;
        }
    }
}
