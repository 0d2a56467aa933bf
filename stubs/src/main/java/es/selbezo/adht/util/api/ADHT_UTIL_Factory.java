/*
 * Sustituto (stand-in) de la plataforma del fabricante: es.selbezo.adht.util.api.ADHT_UTIL_Factory.
 * Da los streams de datos sobre arrays de bytes que usan los servicios CICS.
 */
package es.selbezo.adht.util.api;

import es.selbezo.adht.util.api.utilidades.DitDataInputStreamBean;
import es.selbezo.adht.util.api.utilidades.DitDataOutputStreamBean;

/**
 * Factoría de utilidades de la plataforma
 */
public class ADHT_UTIL_Factory {

	private ADHT_UTIL_Factory() {
	}

	/**
	 * @return servicio de streams de entrada
	 */
	public static DISSrv getDISSrv() {
		return new DISSrv();
	}

	/**
	 * @return servicio de streams de salida
	 */
	public static DOSSrv getDOSSrv() {
		return new DOSSrv();
	}

	/**
	 * Crea streams de entrada
	 */
	public static class DISSrv {

		/**
		 * @param datos bytes a leer
		 * @return stream de datos sobre los bytes
		 */
		public DitDataInputStreamBean getDIS(byte[] datos) {
			return new DitDataInputStreamBean(datos);
		}
	}

	/**
	 * Crea streams de salida
	 */
	public static class DOSSrv {

		/**
		 * @return stream de datos vacío
		 */
		public DitDataOutputStreamBean getDOS() {
			return new DitDataOutputStreamBean();
		}
	}
}
