/*
 * Sustituto (stand-in) de la plataforma del fabricante: es.selbezo.adht.html.api.ADHT_HTML_Factory,
 * el constructor de páginas HTML. Escribe HTML sencillo.
 */
package es.selbezo.adht.html.api;

/**
 * Factoría de las partes de una página
 */
public class ADHT_HTML_Factory {

	private ADHT_HTML_Factory() {
	}

	/**
	 * @return cabecera de la página
	 */
	public static Pagina getCabecera() {
		return new Pagina();
	}

	/**
	 * @return cuerpo de la aplicación
	 */
	public static Aplicacion getAplicacion() {
		return new Aplicacion();
	}

	/**
	 * @return pie de la página
	 */
	public static Pie getPie() {
		return new Pie();
	}
}
