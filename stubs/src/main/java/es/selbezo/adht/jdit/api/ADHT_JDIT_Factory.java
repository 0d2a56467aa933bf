/*
 * Sustituto (stand-in) de la plataforma del fabricante: es.selbezo.adht.jdit.api.ADHT_JDIT_Factory.
 * El contexto da un java.util.logging.Logger, también fuera de la plataforma.
 */
package es.selbezo.adht.jdit.api;

import java.util.logging.Logger;

/**
 * Factoría del contexto de la plataforma
 */
public class ADHT_JDIT_Factory {

	private static final ContextoSrv CONTEXTO = new ContextoSrv();

	private ADHT_JDIT_Factory() {
	}

	/**
	 * @return el contexto de la plataforma
	 */
	public static ContextoSrv getContextoSrv() {
		return CONTEXTO;
	}

	/**
	 * Contexto de la plataforma: el log
	 */
	public static class ContextoSrv {

		private final Logger log = Logger.getLogger("es.selbezo.adht");

		/**
		 * @return el log de la plataforma, nunca null
		 */
		public Logger getLog() {
			return log;
		}
	}
}
