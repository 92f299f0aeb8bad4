// Stand-in for a class of Kurio's in-app billing helper, a billing service that is not rebuilt.
package com.kurio.appbillingsampleapp;

public class PurchaseResponse {
}
