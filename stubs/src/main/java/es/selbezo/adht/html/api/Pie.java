/*
 * Sustituto (stand-in) de la plataforma del fabricante: es.selbezo.adht.html.api.Pie,
 * el pie de una página HTML.
 */
package es.selbezo.adht.html.api;

import java.io.PrintWriter;

/**
 * Pie de la página: cierra el documento
 */
public class Pie {

	public void pintar(PrintWriter out) {
		out.println("</body></html>");
	}
}
