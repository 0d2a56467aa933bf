/*
 * Sustituto (stand-in) de la plataforma del fabricante: es.selbezo.adht.invo.api.invoca.AdejjditInt,
 * la interfaz de los servicios que se invocan desde CICS.
 */
package es.selbezo.adht.invo.api.invoca;

import es.selbezo.adht.util.api.utilidades.DitDataInputStreamBean;
import es.selbezo.adht.util.api.utilidades.DitDataOutputStreamBean;

/**
 * Servicio invocable desde CICS: recibe la COMAREA y devuelve la respuesta
 */
public interface AdejjditInt {

	DitDataOutputStreamBean procesaJDIT(DitDataInputStreamBean datos) throws Throwable;
}
