package es.selbezo.pret.c200.c220.util;

import es.selbezo.pret.c200.api.bean.PerceptorBeanTipos;

/**
 * Lee los retenidos de los documentos del ejercicio 2022.
 */
public class LeeRetenido extends es.selbezo.pret.c200.util.LeeRetenido {

	private static final long serialVersionUID = 1L;

	/**
	 * Passes ANIOEJ_22 so the parent reads 2022 exercise documents.
	 */
	public LeeRetenido() {
		super(PerceptorBeanTipos.ANIOEJ_22);
	}
}
