package es.selbezo.pret.c180.api.srv;

import es.selbezo.pret.c181.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c181.api.bean.PerceptorBean;

import java.io.Serializable;
import java.util.List;

/**
 * <b>Descripción:</b> Servicio de c&aacute;lculo de retenciones
 * para los rendimientos del trabajo.
 */

public interface CalculoRetencionesSrv extends Serializable {

	/**
	 * M&eacute;todo para la reculeraci&oacute;n
	 * del bean de averiguaci&oacute;n de retenci&oacute;.
	 * @return bean de datos necesarios para c&aacute;lculo de retenci&oacute;n.
	 */
	PerceptorBean createPerceptorBean();

	/**
	 * M&eacute;todo que valida los datos para efectuar
	 * un c&aacute;lculo de retenci&oacute;n.
	 * @param perceptor bean de datos necesarios para c&aacute;lculo de retenci&oacute;n
	 * @param permitirExcepcionales booleano
	 * @return boolean
	 */
	boolean validar(final PerceptorBean perceptor, final boolean permitirExcepcionales);

	/**
	 * M&eacute;todo que calcula el tipo de retenci&oacute;n
	 * para lo datos recuperados.
	 * @param perceptor bean de datos necesarios para c&aacute;lculo de retenci&oacute;n
	 */
	void calcular(final PerceptorBean perceptor);

	/**
	 * M&eacute;todo para recuperaci&oacute;n de errores.
	 * @param perceptor bean de datos necesarios para c&aacute;lculo de retenci&oacute;n
	 * @return lista de errores
	 */
	List<ErrorValidacionBean> getErrores(final PerceptorBean perceptor);

	/**
	 * M&eacute;todo para el aviso de situaci&oacute;n monoparental.
	 * @param perceptor bean de datos necesarios para c&aacute;lculo de retenci&oacute;n
	 * @return boolean
	 */
	boolean avisoMonoparental(PerceptorBean perceptor);

	/**
	 * M&eacute;todo para 'Advertencia: en nugun caso se podra aplicar
	 * el tipo minimo computable para esta retribucion en especie
	 * (mas del 30 por 100 de la suma de la retribucion regular
	 * y dicha retribucion en especie).'
	 * @param perceptor bean de datos necesarios para c&aacute;lculo de retenci&oacute;n
	 * @return boolean
	 */
	boolean avisoTipoA(PerceptorBean perceptor);

	/**
	 * M&eacute;todo para avisos de retribuciones regualres,
	 * avisoBaseInferiorA, avisoBaseSuperiorTresVeces y avisoLimitadoMaximoBaseA.
	 * @param perceptor bean de datos necesarios para c&aacute;lculo de retenci&oacute;n
	 * @return boolean
	 */
	boolean avisosBaseA(PerceptorBean perceptor);

	/**
	 * M&eacute;todo para avisos retribuidas A.
	 * @param perceptor bean de datos necesarios para c&aacute;lculo de retenci&oacute;n
	 * @return boolean
	 */
	boolean avisosRetribA(PerceptorBean perceptor);

	/**
	 * M&eacute;todo que valida el percretos
	 * despu&eacute;s del realizado los calculos.
	 * @param perceptor bean de datos necesarios para c&aacute;lculo de retenci&oacute;n
	 * @return boolean
	 */
	boolean validarPostCalculos(PerceptorBean perceptor);

	/**
	 * M&eacute;todo para recuperaci&oacute;n de la versi&oacute;n.
	 * @return la versiön del aplicativo
	 */
	String getVersion();


	/**
	 * Devuelve un perceptor de avaricuación de retenció a partir de una cadena JSon.
	 * @param JSonCad cadena JSon
	 * @return Bean
	 */
	public PerceptorBean createPerceptorBeanFromJson(String JSonCad);

}
