package app.beans;

/**
 * 创建Bean定义的工厂接口。
 */
public interface DefinitionFactory {

    /**
     * 创建bean定义。
     *
     * @param beanInstance bean实例
     * @return the bean definition
     */
    BeanDefinition createDefinition(Object beanInstance);
}
