/*
 * Sustituto (stand-in) de la plataforma del fabricante: es.selbezo.adht.jdit.api.infra.DitExcepcion.
 */
package es.selbezo.adht.jdit.api.infra;

/**
 * Excepción base de la plataforma
 */
public class DitExcepcion extends Exception {

	private static final long serialVersionUID = 1L;

	public DitExcepcion(String mensaje) {
		super(mensaje);
	}

	public DitExcepcion(Throwable causa) {
		super(causa);
	}

	public DitExcepcion(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
