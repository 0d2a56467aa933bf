package es.selbezo.pret.c200.c211.util;

/**
 * Lector de los retenidos de los ficheros de retenciones del ejercicio 2021.
 */
public class LeeRetenido extends es.selbezo.pret.c200.util.LeeRetenido {

	/**
	 * Fixes the exercise year to 2021 and inherits all reading behaviour from the shared reader.
	 */
	public LeeRetenido() {
		super(2021);
	}
}
