/*
 * Marks the root path as the JAX-RS application; getSingletons returns a set that nothing in this
 * class fills.
 */
package com.ca.cdd.plugins.ansible.controllers;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/")
public class RestEasyServices extends Application {

    private Set<Object> singletons = new HashSet<>();

    @Override
    public Set<Object> getSingletons () {
        return singletons;
    }
}
