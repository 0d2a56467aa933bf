package es.selbezo.pret.c200.c230.util;

import es.selbezo.pret.c200.api.bean.PerceptorBeanTipos;

/**
 * Escritor del fichero de salida del ejercicio 2023.
 */
public class EscribirFicheroSalida extends es.selbezo.pret.c200.util.EscribirFicheroSalida {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixes the exercise type to ANIOEJ_23; all behaviour is inherited.
	 */
	public EscribirFicheroSalida() {
		super(PerceptorBeanTipos.ANIOEJ_23);
	}
}
