package es.selbezo.pret.c200.c242.util;

/**
 * Lee los retenidos de los documentos del ejercicio 2024.
 */
public class LeeRetenido extends es.selbezo.pret.c200.util.LeeRetenido {

	private static final long serialVersionUID = 1L;

	/**
	 * Lector de los retenidos del ejercicio 2024.
	 */
	public LeeRetenido() {
		// Fixes the exercise year at 2024 for the common reader.
		super(2024);
	}
}
