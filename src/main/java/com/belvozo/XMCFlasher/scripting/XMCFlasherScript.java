package com.belvozo.XMCFlasher.scripting;

import groovy.lang.Script;

/**
 * Base class of the scripts run by -script and -guishell.
 */
public abstract class XMCFlasherScript extends Script {
}
