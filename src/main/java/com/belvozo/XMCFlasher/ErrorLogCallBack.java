package com.belvozo.XMCFlasher;

import jlinkarm.JLinkARMLibrary;

import org.bridj.Pointer;

/** Error messages of the J-Link library, logged as warnings. */
public class ErrorLogCallBack extends JLinkARMLibrary.JLINKARM_LOG {
    @Override
    public void apply(Pointer<Byte> sErr) {
        MainAppController.LOGGER.warning(sErr.getCString());
    }
}
