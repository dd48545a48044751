document.getElementById("app").dataset.pack = "web-2";
