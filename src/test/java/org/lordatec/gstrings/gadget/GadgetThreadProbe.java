package org.lordatec.gstrings.gadget;
public class GadgetThreadProbe { public static char[] chars() { return GadgetThread.measuredChars; } }
