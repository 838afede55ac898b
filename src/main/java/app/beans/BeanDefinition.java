package app.beans;

import app.util.Checks;

/**
 * Which fields get set depends on the constructor. The name constructors leave autowireMode at 0,
 * which is neither constant. The mode constructor leaves beanName null, so isAnonymous is true.
 */
public class BeanDefinition {
    public static final int AUTOWIRE_BY_NAME = 1;
    public static final int AUTOWIRE_BY_TYPE = 2;

    public int autowireMode = 0;

    public String beanName = null;

    public boolean dependencyCheck = false;

    public boolean primary = false;

    /**
     * Create a new concrete BeanDefinition with the given bean name.
     *
     * @param beanName     the name for the bean
     */
    public BeanDefinition(String beanName) {
        this(beanName, false);
    }

    /**
     * Skips every check: beanName stays null and autowireMode stays 0.
     */
    public BeanDefinition(){}

    /**
     * Create a new concrete BeanDefinition with the given bean name.
     *
     * @param beanName     the name for the bean
     * @param primary      whether this bean is primary
     */
    public BeanDefinition(String beanName, boolean primary) {

        Checks.requireNotEmpty(beanName, "'beanName' must not be empty");
        this.beanName = beanName;
        this.primary = primary;
    }

    /**
     * Create a new concrete BeanDefinition with the specified autowire mode
     * and the given dependency check setting.
     *
     * @param autowireMode    the autowire mode of the target
     * @param dependencyCheck the dependency check setting for the target
     */
    public BeanDefinition(int autowireMode, boolean dependencyCheck) {
        // Any value but the two constants is rejected, 0 included, so only this constructor
        // guarantees a valid mode.
        if (autowireMode != AUTOWIRE_BY_NAME && autowireMode != AUTOWIRE_BY_TYPE) {
            throw new IllegalArgumentException("Only constants AUTOWIRE_BY_NAME and AUTOWIRE_BY_TYPE supported");
        }
        this.autowireMode = autowireMode;
        this.dependencyCheck = dependencyCheck;
    }


    /**
     * Return the autowire mode for the target.
     */
    public int getAutowireMode() {
        return this.autowireMode;
    }

    public String getBeanName() {
        return beanName;
    }

    /**
     * Return the dependency check setting for the target.
     */
    public boolean isDependencyCheck() {
        return this.dependencyCheck;
    }

    /**
     * Is this bean "anonymous", i.e. without explicit bean name?
     *
     * @return whether this bean is anonymous
     */
    public boolean isAnonymous() {
        // Only null counts as anonymous, and the public field can still be changed after
        // construction.
        return (this.beanName == null);
    }

    /**
     * Is this bean marked as primary?
     *
     * @return whether this bean is primary
     */
    public boolean isPrimary() {
        return this.primary;
    }

}
