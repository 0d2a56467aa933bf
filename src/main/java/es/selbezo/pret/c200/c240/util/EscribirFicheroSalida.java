package es.selbezo.pret.c200.c240.util;

/**
 * Escribe el fichero de salida del cálculo del ejercicio 2024.
 */
public class EscribirFicheroSalida extends es.selbezo.pret.c200.util.EscribirFicheroSalida {

	private static final long serialVersionUID = 1L;

	/**
	 * Escritor del fichero de salida del ejercicio 2024.
	 */
	public EscribirFicheroSalida() {
		// Passes the exercise year to the shared output writer.
		super(2024);
	}
}
