package es.selbezo.pret.c200.c210.api.srv;

import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;

import java.io.Serializable;
import java.util.List;

/**
 * Interfaz del servicio de cálculo de retenciones
 *
 */
public interface CalculoRetencionesSrv extends Serializable {

	/**
	 * <pre>
	 * Crea un pojo con el modelo de datos del servicio de P.R.E.T. para poder 
	 * rellenar los datos y proceder al cálculo
	 * </pre>
	 *
	 * @return No devuelve null
	 */
	PerceptorBean createPerceptorBean();

	/**
	 * <pre>
	 * 
	 * Valida todos los datos de entrada al cálculo contenidos en el objeto de entrada perceptorBean.
	 * 
	 * Los errores encontrados pueden ser recuperados usando el operador getErrores();
	 * 
	 * </pre>
	 *
	 * @param perceptorBean Pojo con los datos de entrada para el cálculo.
	 * A los datos de entrada se podrán añadir datos de avisos y errores 
	 * que posteriormente podrán ser recuperados con los
	 * métodos de la interfaz.
	 * 
	 * @param anular Si es true no se verificarán los errores que sean avisos. En caso contrario
	 *  se validarán los avisos
	 * 
	 * @return Devuelve true si no hay ningún dato con errores o no se consideran los avisos
	 */
	boolean validar(PerceptorBean perceptorBean, boolean anular);

	/**
	 * <pre>
	 * 
	 * Procedemos al cálculo de las bases y retenciones.
	 * 
	 * </pre>
	 * 
	 * @param perceptorBean Pojo con los datos de entrada para el cálculo.
	 * 
	 */
	void calcular(PerceptorBean perceptorBean);

	/**
	 * <pre>
	 * 
	 * Devuelve el listado de los errores de entrada o salida de cálculo. Si existe error el proceso de cálculo
	 * los errores devueltos son los de salida. El listado está ordenado según el tipo del error.
	 * 
	 * </pre>
	 * 
	 * @param perceptorBean Pojo con los datos de entrada (y los posibles errores y avisos)
	 *            para el cálculo.
	 * 
	 * @return Los errores null o vacío si no hay errores
	 */
	List<ErrorValidacionBean> getErrores(PerceptorBean perceptorBean);

	/**
	 * <pre>
	 * 
	 * Comprobamos si se ha marcado el campo de monoparental
	 * 
	 * </pre>
	 * 
	 * @param perceptorBean Pojo con los datos de entrada para el cálculo.
	 * 
	 * @return Devuelve true si se ha marcado el campo
	 * 
	 */
	boolean avisoMonoparental(PerceptorBean perceptorBean);

	/**
	 * <pre>
	 * 
	 * Controlamos si se produce algún aviso en la reducción del tipo A
	 * 
	 * </pre>
	 * 
	 * @param perceptorBean Pojo con los datos de entrada para el cálculo.
	 * 
	 * @return Devuelve true si hay algún aviso
	 * 
	 */
	boolean avisoTipoA(PerceptorBean perceptorBean);

	/**
	 * <pre>
	 * 
	 * Controlamos si se produce algún aviso en la base del tipo A
	 * 
	 * </pre>
	 * 
	 * @param perceptorBean Pojo con los datos de entrada para el cálculo.
	 * 
	 * @return Devuelve true si hay algún aviso
	 * 
	 */
	boolean avisosBaseA(PerceptorBean perceptorBean);

	/**
	 * <pre>
	 * 
	 * Controlamos si se produce algún aviso en los datos de las retribuciones en especie del tipo A
	 * 
	 * </pre>
	 * 
	 * @param perceptorBean Pojo con los datos de entrada para el cálculo.
	 * 
	 * @return Devuelve true si hay algún aviso
	 * 
	 */
	boolean avisosRetribA(PerceptorBean perceptorBean);
	
	/**
	 * <pre>
	 * 
	 * Controlamos si se produce algún error de validación de un cálculo correcto (SALIDA) un vez realizado el cálculo
	 * Esto significa que algún dato se ha quedado descuadrado 
	 * 
	 * </pre>
	 * 
	 * @param perceptorBean Pojo con los datos de entrada para el cálculo.
	 * 
	 * @return Devuelve true si NO hay error de cálculo        
	 * 
	 */
	boolean validarPostCalculos(PerceptorBean perceptorBean);

	/**
	 * <pre>
	 * 
	 * Devuelve una cadena con la versión del servicio.
	 * 
	 * </pre>
	 * 
	 * @return String con la versión
	 * 
	 */
	String getVersion();

	/**
	 * <pre>
	 * Crea un pojo con el modelo de datos del servicio de P.R.E.T. a partir de la cadena JSON que se pasa.
	 * </pre>
	 * 
	 * @param json cadena con el JSON
	 * 
	 * @return PerceptorBean pojo del servicio con los datos importados
	 * 
	 * No devuelve null
	 * 
	 */
	PerceptorBean createPerceptorBeanFromJson(String json);

}
