package org.mibetix.specification.eoa.component;

/**
 * All components must declare a FragmentIdentifier.
 * 
 *
 */
public interface Component {

    /**
     * Get the fragment identifier of this component.
     * 
     * @return the fragment identifier of this component.
     */
    public FragmentIdentifier getFragmentIdentifier();
}
