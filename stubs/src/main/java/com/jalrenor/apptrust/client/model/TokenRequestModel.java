// Stand-in for the application-trust client: the token the client asks the program for.
package com.jalrenor.apptrust.client.model;

public record TokenRequestModel(String serviceId) {
}
