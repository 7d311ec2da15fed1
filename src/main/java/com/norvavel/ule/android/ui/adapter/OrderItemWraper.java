/*
 * Pairs an order product with the index of the delivery it came from; the index stays -1 until
 * set.
 */
package com.norvavel.ule.android.ui.adapter;

import com.norvavel.ule.common.domain.OrderItem;

public class OrderItemWraper {
    public int delevery_index = -1;
    
    public OrderItem orderitem = null;
}
