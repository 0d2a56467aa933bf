/*
 * Checked exception, since it extends Exception, so callers must catch or declare it; each
 * constructor passes its message, cause or both to Exception.
 */
package es.selbezo.pret.c200.api.exception;

/**
 * 
 * Clase excepcion relacionada con el modelo
 *
 */
public class RetencionesExcepcion extends Exception {
	private static final long serialVersionUID = -2765309005558910293L;
	public RetencionesExcepcion(final String message) {
		super(message);
	}
	public RetencionesExcepcion(final Throwable cause) {
		super(cause);
	}
	public RetencionesExcepcion(final String message, final Throwable cause) {
		super(message, cause);
	}
	
}
