/*
 * Checked exception carrying the numbered message from command-line parsing or lookup failures.
 */
package es.selbezo.pret.c170.mc;

public class AnalizarLineaComandoException extends Exception {
	private static final long serialVersionUID = -5512970124924225635L;
	public AnalizarLineaComandoException(String _message) {
		super(_message);
	}
}
