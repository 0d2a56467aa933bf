package es.selbezo.pret.c200.c220.util;

import es.selbezo.pret.c200.api.bean.PerceptorBeanTipos;

/**
 * Escribe el fichero de salida del cálculo del ejercicio 2022.
 */
public class EscribirFicheroSalida extends es.selbezo.pret.c200.util.EscribirFicheroSalida {

	private static final long serialVersionUID = 1L;

	/**
	 * Passes ANIOEJ_22 so the parent works with the 2022 exercise type.
	 */
	public EscribirFicheroSalida() {
		super(PerceptorBeanTipos.ANIOEJ_22);
	}
}
