/*
 * Both mapped paths, root and /dashboard, send the browser to the same static dashboard page.
 */
package com.galrivio.ssm.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class DashboardController {

    @GetMapping("/")
    public String index() {
        // The redirect prefix makes Spring return an HTTP redirect instead of rendering a view.
        return "redirect:/ssm-dashboard.html";
    }

    @GetMapping("/dashboard")
    public String dashboard() {
        return "redirect:/ssm-dashboard.html";
    }
}
