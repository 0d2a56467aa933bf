package es.selbezo.pret.c200.c210.util;

/**
 * Escritor del fichero de salida del cálculo del ejercicio 2021.
 */
public class EscribirFicheroSalida extends es.selbezo.pret.c200.util.EscribirFicheroSalida {

	/**
	 * Fixes this writer to the 2021 exercise, the same year hard-coded in EscribirFicheroError.
	 */
	public EscribirFicheroSalida() {
		super(2021);
	}
}
