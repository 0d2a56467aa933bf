package es.selbezo.pret.c200.c231.api.srv;

import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;

import java.io.Serializable;
import java.util.List;

/**
     * Servicio para realizar los cálculos del fichero individual
     *

 */
public interface CalculoRetencionesSrv extends Serializable{
	/**
	 * crearPerceptorBean
	 * 
	 * @return
	 */
	public  PerceptorBean createPerceptorBean();
	
	/**
	 * Validar.
	 * 
	 * @param perceptor
	 *            , the perceptor
	 * @param testing
	 *            , the testing
	 * @return true, if successful
	 */
	public boolean validar(PerceptorBean perceptor,boolean testing);

	/**
	 * Calcular retenciones.                      
	 * 
	 * @param perceptor
	 *            , the perceptor
	 */
	public void calcular(PerceptorBean perceptor);
	
	
	/**
	 * Devuelve la lista de los errores rellenada
	 * 
	 * @param perceptor
	 *            , the perceptor
	 */
	public List<ErrorValidacionBean> getErrores(PerceptorBean perceptor);

	/**
	 * Comprueba si ha habido que dar el aviso que no se realiza un cálculo
	 * completo.
	 * 
	 * @return true/false
	 */
	public boolean avisoMonoparental(PerceptorBean perceptor);

	/**
	 * Comprueba si ha habido que dar el aviso del tipo temporal.
	 * 
	 * @return true/false
	 */
	public boolean avisoTipoA(PerceptorBean perceptor);

	/**
	 * Comprueba si ha habido que dar alguno de los avisos de que la base es
	 * menor que 300.
	 * 
	 * @return true/false
	 */
	public boolean avisosBaseA(PerceptorBean perceptor);
	

	/**
	 * Comprueba si ha habido que dar alguno de los avisos de que las
	 * retribuciones en especie son mayores que 0 y menores de 1000.
	 * 
	 * @return true/false
	 */
	public boolean avisosRetribA(PerceptorBean perceptor);
	
	
	
	

	

	/**
	 * Permite comprobar los calculos realizados.
	 * 
	 * @return
	 */
	public boolean validarPostCalculos(PerceptorBean perceptor);

	/**
	 * Devuelve una cadena con la versión que se está ejecutando.
	 * 
	 * @return
	 */
	public String getVersion();
	
	
	/**
	 * Rellena un objeto PerceptorBean con los valores de un fichero JSON
	 * 
	 * @param ruta
	 *            , ruta fisica del fichero a leer.
	 * @return PerceptorBean.
	 */
	public PerceptorBean createPerceptorBeanFromJson(String ruta);	
	
	
	
		
}
