package com.belvozo.XMCFlasher;

import jlinkarm.JLinkARMLibrary;

import org.bridj.Pointer;

/** Messages of the J-Link library, logged as information. */
public class InfoDLLLogCallBack extends JLinkARMLibrary.JLINKARM_LOG {
    @Override
    public void apply(Pointer<Byte> sErr) {
        MainAppController.LOGGER.info(sErr.getCString());
    }
}
