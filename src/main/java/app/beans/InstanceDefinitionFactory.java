/*
 * Builds a bean definition for an existing object, named by getName() of the class that
 * Classes.classOf returns for it and always marked primary; a null instance is rejected first.
 */
package app.beans;

import app.util.Checks;
import app.util.Classes;

/**
 * 以实例的类名作为bean名称的bean定义工厂。
 *
 */
public class InstanceDefinitionFactory implements DefinitionFactory {
    @Override
    public BeanDefinition createDefinition(Object beanInstance) {
        Checks.requireNonNull(beanInstance, "Bean instance must not be null");

        String name = Classes.classOf(beanInstance).getName();
        boolean primary = true;
        return new BeanDefinition(name, primary);
    }
}
