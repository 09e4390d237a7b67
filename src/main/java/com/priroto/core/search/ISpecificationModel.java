package com.priroto.core.search;

/**
 * This interface is need to make use of same concrete specification class for multiple models in place of Object.
 */
public interface ISpecificationModel
{
}
