/*
 * Sustituto (stand-in) de la plataforma del fabricante: es.selbezo.adht.html.api.Aplicacion,
 * el cuerpo de una página HTML: formulario, cuadros, campos y botones.
 */
package es.selbezo.adht.html.api;

import java.io.PrintWriter;

/**
 * Cuerpo de la aplicación
 */
public class Aplicacion {

	/**
	 * @return el formulario
	 */
	public Formulario getFormulario() {
		return new Formulario();
	}

	/**
	 * Formulario HTML
	 */
	public static class Formulario {

		private String id = "";
		private String accion = "";
		private String metodo = "POST";

		public Formulario setId(String id) {
			this.id = id;
			return this;
		}

		public Formulario setAccion(String accion) {
			this.accion = accion;
			return this;
		}

		public Formulario setMetodo(String metodo) {
			this.metodo = metodo;
			return this;
		}

		public void pintarAbrir(PrintWriter out) {
			out.println("<form id=\"" + id + "\" action=\"" + accion + "\" method=\"" + metodo + "\" accept-charset=\"UTF-8\">");
		}

		public void pintarCerrar(PrintWriter out) {
			out.println("</form>");
		}

		public Cuadro getCuadro() {
			return new Cuadro();
		}

		public Campo getTextForm(String nombre) {
			return new Campo(nombre, false);
		}

		public Campo getTextArea(String nombre) {
			return new Campo(nombre, true);
		}

		public Boton getBoton() {
			return new Boton();
		}
	}

	/**
	 * Cuadro (fieldset) con título
	 */
	public static class Cuadro {

		private String titulo = "";

		public Cuadro setConLista() {
			return this;
		}

		public Cuadro setTitulo(String titulo) {
			this.titulo = titulo;
			return this;
		}

		public void pintarAbrir(PrintWriter out) {
			out.println("<fieldset><legend>" + titulo + "</legend>");
		}

		public void pintarCerrar(PrintWriter out) {
			out.println("</fieldset>");
		}
	}

	/**
	 * Campo de texto o área de texto con su etiqueta
	 */
	public static class Campo {

		private final String nombre;
		private final boolean area;
		private boolean requerido;
		private String literal = "";
		private String valor = "";
		private int columnas = 40;
		private int lineas = 1;

		Campo(String nombre, boolean area) {
			this.nombre = nombre;
			this.area = area;
		}

		public Campo setRequired(boolean requerido) {
			this.requerido = requerido;
			return this;
		}

		public Campo setLiteral(String literal) {
			this.literal = literal;
			return this;
		}

		public Campo setNumCols(String clase) {
			return this;
		}

		public Campo setValorElemento(Object valor) {
			this.valor = String.valueOf(valor);
			return this;
		}

		public Campo setNColumnas(int columnas) {
			this.columnas = columnas;
			return this;
		}

		public Campo setNLineas(int lineas) {
			this.lineas = lineas;
			return this;
		}

		public void pintar(PrintWriter out) {
			String comun = "name=\"" + nombre + "\" id=\"" + nombre + "\"" + (requerido ? " required" : "");
			out.println("<p><label for=\"" + nombre + "\">" + literal + "</label> ");
			if (area) {
				out.println("<textarea " + comun + " cols=\"" + columnas + "\" rows=\"" + lineas + "\">" + valor + "</textarea></p>");
			} else {
				out.println("<input type=\"text\" " + comun + " value=\"" + valor + "\"/></p>");
			}
		}
	}

	/**
	 * Botón de envío
	 */
	public static class Boton {

		private String literal = "";

		public Boton setMain(boolean principal) {
			return this;
		}

		public Boton setLiteral(String literal) {
			this.literal = literal;
			return this;
		}

		public void pintar(PrintWriter out) {
			out.println("<p><button type=\"submit\">" + literal + "</button></p>");
		}
	}
}
