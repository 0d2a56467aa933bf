/*
 * Declares the calculation service contract built around a PerceptorBean. A bean is created empty
 * or from a JSON string, then passed to validation (with the prev17 flag), calculation, error
 * lookup, several yes/no warning checks and a post-calculation validation. The interface extends
 * Serializable, so every implementation must be serializable too.
 */
package es.selbezo.pret.c170.api.srv;

import es.selbezo.pret.c170.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c170.api.bean.PerceptorBean;

import java.io.Serializable;
import java.util.List;

public interface CalculoRetencionesSrv extends Serializable {
	
    public PerceptorBean createPerceptorBean();
	
	public boolean validar(PerceptorBean perceptor, boolean prev17);

    public void calcular(PerceptorBean perceptor);
    
    public List<ErrorValidacionBean> getErrores(PerceptorBean perceptor);
    
    public boolean avisoMonoparental(PerceptorBean perceptor);
    
    public boolean avisoTipoA(PerceptorBean perceptor);
    
    public boolean avisosBaseA(PerceptorBean perceptor);
    
    public boolean avisosRetribA(PerceptorBean perceptor);
    
    public boolean validarPostCalculos(PerceptorBean perceptor);
    
    public String getVersion();
    
    public PerceptorBean createPerceptorBeanFromJson(String perceptorInJson);

}
