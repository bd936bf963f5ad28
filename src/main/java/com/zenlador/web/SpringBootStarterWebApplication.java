package com.zenlador.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Component scanning starts from this package, so controllers must sit under com.zenlador.web to be
 * found.
 */
@SpringBootApplication
public class SpringBootStarterWebApplication {

	public static void main(String[] args) {
		SpringApplication.run(SpringBootStarterWebApplication.class, args);
	}
	
}
