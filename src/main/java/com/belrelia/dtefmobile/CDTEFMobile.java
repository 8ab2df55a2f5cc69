package com.belrelia.dtefmobile;

import com.belrelia.mobile.logger.Log;
import com.belrelia.mobile.logger.Logger;

/** The TEF session's side the pinpad protocol talks to: the operator display and cancellation. */
public class CDTEFMobile {

    private static final Logger LOGGER = Log.getLogger(CDTEFMobile.class);

    private volatile String mensagem = "";
    private volatile boolean cancelada;

    public void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Shows the text on the operator display and keeps it. */
    public void mensagem(String text) {
        mensagem = text;
        LOGGER.info("display: " + text);
    }

    /** The text the operator display shows. */
    public String getMensagem() {
        return mensagem;
    }

    /** 1 when the operation was cancelled, else 0. */
    public int operacaoCancelada() {
        return cancelada ? 1 : 0;
    }

    public void setaOperacaoCancelada(boolean cancelada) {
        this.cancelada = cancelada;
    }
}
