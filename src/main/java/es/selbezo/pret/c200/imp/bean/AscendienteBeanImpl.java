package es.selbezo.pret.c200.imp.bean;

import es.selbezo.pret.c200.api.bean.AscendienteBean;

/**
 * Clase para mantener los datos de los ascendientes.
 */
public class AscendienteBeanImpl implements AscendienteBean {
    
    private static final long serialVersionUID = 1L;
    
    /** El anio de nacimiento del ascendiente. */
    private Integer anioNacimiento;
    
    /** La convivencia. */
    private Integer convivencia;
    
    /** La discapacidad. */
    private Integer discapacidad;
    
    /** La movilidad reducida. */
    private boolean movilidadReducida;

    /**
     * Nuevo ascendiente bean impl.
     * 
     * @param anioNacimiento el anio de nacimiento
     * @param convivencia la convivencia
     * @param discapacidad la discapacidad
     * @param movilidadReducida la movilidad reducida
     */
    public AscendienteBeanImpl(final Integer anioNacimiento, final Integer convivencia, final Integer discapacidad, final boolean movilidadReducida) {
        // Parameters are in the order year, convivencia, discapacidad.
        // PerceptorBeanImpl.createAscendienteBean takes discapacidad first and reorders them.
        this.anioNacimiento = anioNacimiento;
        this.convivencia = convivencia;
        this.discapacidad = discapacidad;
        this.movilidadReducida = movilidadReducida;
    }
    
    @Override
    public Integer getAnioNacimiento() {
        return anioNacimiento;
    }
    
    @Override
    public void setAnioNacimiento(final Integer anioNacimiento) {
        this.anioNacimiento = anioNacimiento;
    }
    
    @Override
    public Integer getConvivencia() {
        return convivencia;
    }
    
    @Override
    public void setConvivencia(final Integer convivencia) {
        this.convivencia = convivencia;
    }
    
    @Override
    public Integer getDiscapacidad() {
        return discapacidad;
    }
    
    @Override
    public void setDiscapacidad(final Integer discapacidad) {
        this.discapacidad = discapacidad;
    }
    
    @Override
    public boolean isMovilidadReducida() {
        return movilidadReducida;
    }
    
    @Override
    public void setMovilidadReducida(final boolean movilidadReducida) {
        this.movilidadReducida = movilidadReducida;
    }

    @Override
    public String toString() {
        // Null values print as "null", for example
        // [Nacimiento:1950,Convivencia:1,Discapacidad:null,Movilidad:false].
        return "[Nacimiento:" + getAnioNacimiento() + ",Convivencia:" + getConvivencia() + ",Discapacidad:" + getDiscapacidad() + ",Movilidad:" +
                isMovilidadReducida() + "]";
    }
    
    
}
