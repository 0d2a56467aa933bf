/*
 * Sustituto (stand-in) de la plataforma del fabricante: es.selbezo.adht.html.api.Pagina,
 * la cabecera de una página HTML, en el ISO-8859-1 en que la plataforma escribe las páginas.
 */
package es.selbezo.adht.html.api;

import java.io.PrintWriter;

/**
 * Cabecera de la página: abre el documento con su título
 */
public class Pagina {

	private String titulo = "";

	/**
	 * @return la página
	 */
	public Pagina getPagina() {
		return this;
	}

	public Pagina setTitulo(String titulo) {
		this.titulo = titulo;
		return this;
	}

	public void pintar(PrintWriter out) {
		out.println("<!DOCTYPE html>");
		out.println("<html><head><meta charset=\"ISO-8859-1\"><title>" + titulo + "</title></head><body>");
		out.println("<h1>" + titulo + "</h1>");
	}
}
