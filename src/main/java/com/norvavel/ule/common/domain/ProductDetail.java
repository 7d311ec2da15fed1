package com.norvavel.ule.common.domain;

/**
 * Only named as a type (EtComment); nothing builds or reads it.
 */
public class ProductDetail
{
}
