package com.norvavel.ule.common.domain;

/**
 * Only named as a parameter type (IPackageInfoLoadHandler); nothing builds or reads it.
 */
public class PrdListItem
{
}
